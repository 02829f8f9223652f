// Stand-in for the application server's security rule for a URL: here only its path.
package com.adventnet.iam.security;

public class ActionRule {

    private final String path;

    ActionRule(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
