/*
 * Wraps a string request or response body; getContent returns the stored string unchanged.
 */
package com.dorbetor.megafleet.mfhttp;

public class MFHttpStringEntity extends MFHttpEntity<String>
{
	private String content_;
	
	public MFHttpStringEntity(String content)
	{
		content_ = content;
	}
	
	@Override
	public String getContent() {
		return content_;
	}
}
