/*
 * Lists the two offered key lengths, each with a name used when profiles are saved and a numeric
 * length.
 */
package cz.i.jcrypta.profile;

public enum ReqKeylen {

	KEYLEN_1024("1024", 1024)
	, KEYLEN_2048("2048", 2048);

	private final String name;
	private final int len;

	ReqKeylen(String name, int len) {
		this.name = name;
		this.len = len;
	}

	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getLength() {
		return len;
	}

	/**
	 * Linear search: 2048 returns KEYLEN_2048, while a length with no constant, such as 4096,
	 * returns null.
	 */
	public static ReqKeylen getByLength(int len) {
        for (ReqKeylen m : values()) {
            if (m.len == len )
                return m;
        }
        return null;
    }
	
	public static ReqKeylen getByName(String name) {
        for (ReqKeylen m : values()) {
            if (m.name.equals(name)) return m;
        }
        return null;
    }

}
