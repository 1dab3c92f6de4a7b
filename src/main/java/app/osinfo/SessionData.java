package app.osinfo;

/**
 * Session data sent about the device.
 */
public abstract class SessionData {
    public abstract static class OsInfo {
        public abstract String getOsRelease();

        public abstract String getOsCodeName();

        public abstract boolean isRooted();
    }
}
