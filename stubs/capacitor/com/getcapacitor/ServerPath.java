// Stand-in for Capacitor's ServerPath (com.getcapacitor), which Maven Central does not serve.
package com.getcapacitor;

public class ServerPath {
    public enum PathType { BASE_PATH }

    private final String path;

    public ServerPath(PathType type, String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
