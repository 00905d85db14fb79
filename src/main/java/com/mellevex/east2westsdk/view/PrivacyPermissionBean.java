/*
 * Carries one permission group: its key, whether it is required, whether the player ticked it, and
 * the text shown. Name and reason have no setters, so only code that fills fields directly can set
 * them.
 */
package com.mellevex.east2westsdk.view;

/**
 * One permission group as permissions.json describes it (name, reason), with the dialog's state.
 */
public class PrivacyPermissionBean {
    private String key;
    private boolean must;
    /**
     * The check box state, written by PrivacyPermissionAdapter when the player ticks.
     */
    private boolean choose;
    private String name;
    private String reason;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }
}
