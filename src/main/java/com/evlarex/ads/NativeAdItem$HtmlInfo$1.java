package com.evlarex.ads;

import com.evlarex.IAdItem;

/**
 * Exposes an HtmlInfo's width and height through the ISize interface.
 */
final class NativeAdItem$HtmlInfo$1 implements IAdItem.ISize
{
	private NativeAdItem.HtmlInfo htmlInfo;
	NativeAdItem$HtmlInfo$1(NativeAdItem.HtmlInfo paramHtmlInfo)
	{
		htmlInfo = paramHtmlInfo;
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
