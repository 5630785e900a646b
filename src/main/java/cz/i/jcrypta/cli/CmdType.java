/*
 * Maps each command to the short code typed as the first argument. Cmdline.parse resolves that
 * code with getByCmd, and toString returns the code rather than the constant name.
 */
package cz.i.jcrypta.cli;

public enum CmdType {

    SIGN("s"), ENCRYPT("e"), DECRYPT("d"), ARCHIVE("a"), PASSWORD("sp"), LIST_CA("lcdb"), COPY_CRL("cc"), DOWNLOAD_CERT_CRL("ln"), GET_CERT_STATE(
            "st");

    private final String cmd;

    CmdType(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public String toString() {
        return cmd;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Linear, case-sensitive scan over values(); an unknown code or null gives null.
     */
    public static CmdType getByCmd(String cmd) {
        for (CmdType m : CmdType.values()) {
            if (m.cmd.equals(cmd)) {
                return m;
            }
        }

        return null;
    }

}
