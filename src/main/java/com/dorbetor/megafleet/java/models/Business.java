package com.dorbetor.megafleet.java.models;

/**
 * A place found by the business search: its name and its address in plain text.
 */
public class Business {
    /**
     * There are no setters, so a Business is fixed once it is built.
     */
    private String name_;
    private String address_;

    public Business(String name, String address) {
        name_ = name;
        address_ = address;
    }

    public String getName() {
        return name_;
    }

    public String getAddress() {
        return address_;
    }
}
