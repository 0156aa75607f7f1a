/*
 * Holds a title and an integer resource id; two avatars count as equal when their resource ids
 * match, whatever their titles.
 */
package com.dorbetor.megafleet.java.models;

public class Avatar {
	private String title_;
	private int resourceId_;

	public Avatar(String title, int resourceId) {
		title_ = title;
		resourceId_ = resourceId;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Avatar && ((Avatar) o).getResourceId() == this.resourceId_);
	}

	public String getTitle() {
		return title_;
	}

	public int getResourceId() {
		return resourceId_;
	}
}
