/*
 * Immutable four-part version whose text form, from toString, is what the service client sends as
 * clientVersion.
 */
package com.renvaro.services.clientmanagement;

/**
 * A client's version in four parts.
 */
public class ClientVersion {

    private final int major;
    private final int minor;
    private final int build;
    private final int revision;

    public ClientVersion(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build + "." + revision;
    }
}
