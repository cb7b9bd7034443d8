/*
 * Exposes an HtmlInfo's width and height as an IAdItem.ISize, reading the fields again on each
 * call.
 */
package com.evlarex.ads;

import com.evlarex.IAdItem;

final class HtmlInfoSize implements IAdItem.ISize
{
	private NativeAdItem.HtmlInfo htmlInfo;
	HtmlInfoSize(NativeAdItem.HtmlInfo htmlInfo)
	{
		this.htmlInfo = htmlInfo;
	}
	@Override
	public final int getHeight()
	{
		return htmlInfo.height;
	}
	
	@Override
	public final int getWidth()
	{
		return htmlInfo.width;
	}
}
