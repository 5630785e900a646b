package cz.i.jcrypta.api;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.cli.PasswordUtils;

import java.io.File;
import java.io.IOException;

/**
 * API for storing the password into the file for automatic logins, so called auto-login.
 */
public class Password {

	/**
	 * Holds no state; only the static store method is offered.
	 */
	private Password() {
	}

	/**
	 * Store password into file.
	 * @param passwordFilename Password file for auto-login.
	 * @throws AppException if any error
	 */
	public static void store(String passwordFilename) throws AppException {
		// An IOException while reading or storing the password is wrapped with a localized
		// message; other exceptions propagate unchanged.
		try {
			char[] password = PasswordUtils.inputPasswordWithVerify();
			File passwordFile = new File(passwordFilename);
			PasswordUtils.storePassword(password, passwordFile);
		}
		catch (IOException e) {
			throw new AppException(i18n("API.Password.io_error"), e);
		}
	}

	private static String i18n(String key) {
		return Ctx.getInstance().resourceBundle.getString(key);
	}
}
