/*
 * Maps a profile name to the absolute path of "<name>.profile" in the configured profile
 * directory; for example, "work" under "/p" gives "/p/work.profile".
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.cfg.IConfig;

import java.io.File;

public class ProfileManagerUtils {
	
	private ProfileManagerUtils() {}
	
	public static String getProfileFilename(String name) {
		IConfig cfg = Ctx.getInstance().cfg;
		File f = new File(cfg.getProfileDir(), name + ".profile");
		return f.getAbsolutePath();
	}

}
