/*
 * Immutable value class holding an OS release string, an OS code name and a rooted flag. The
 * constructor rejects null strings, so equals, hashCode and toString never need to check for null.
 */
package app.osinfo;

final class OsInfoImpl extends SessionData.OsInfo {
    private final String osRelease;
    private final String osCodeName;
    private final boolean rooted;

    OsInfoImpl(final String osRelease, final String osCodeName, final boolean rooted) {
        if (osRelease == null) {
            throw new NullPointerException("Null osRelease");
        }
        this.osRelease = osRelease;
        if (osCodeName == null) {
            throw new NullPointerException("Null osCodeName");
        }
        this.osCodeName = osCodeName;
        this.rooted = rooted;
    }

    @Override
    public boolean isRooted() {
        return this.rooted;
    }

    @Override
    public String getOsCodeName() {
        return this.osCodeName;
    }

    @Override
    public String getOsRelease() {
        return this.osRelease;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the getters, so any SessionData.OsInfo with the same three values
        // counts as equal, not only another OsInfoImpl.
        if (o instanceof SessionData.OsInfo) {
            final SessionData.OsInfo other = (SessionData.OsInfo) o;
            return this.osRelease.equals(other.getOsRelease())
                    && this.osCodeName.equals(other.getOsCodeName())
                    && this.rooted == other.isRooted();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with XOR and multiplied by 1000003 in turn, so field order
        // matters. The booleans map to 1231 or 1237, the same values Boolean.hashCode uses.
        return ((this.osRelease.hashCode() ^ 1000003) * 1000003 ^ this.osCodeName.hashCode()) * 1000003 ^ (this.rooted ? 1231 : 1237);
    }

    @Override
    public String toString() {
        // The label reads "OsData", not the class name.
        return "OsData{osRelease=" + osRelease + ", osCodeName=" + osCodeName + ", isRooted=" + rooted + "}";
    }
}
