/*
 * Builds marker bitmaps for map layers from drawable resources and hands them out as Android
 * Bitmaps, Google Maps BitmapDescriptors, mapsforge bitmaps or Drawables. One instance is shared
 * through getInstance. Its constructor decodes the two background images for cluster markers and
 * records their sizes. Cluster ("bulk") markers get a count label drawn centred on one of those
 * backgrounds. Network pins are chosen by spot type, type and pressed state. Before building a
 * bitmap, each bulk or network getter first checks its SparseArray under a numeric key.
 */
package com.ixmeno.lib.gui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.wifi_new.R;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MapBitmapFactory
{
	/**
	 * Keyed by the rounded count for bulk images and by the encoded spot type, type and pressed
	 * key for network pins; 300 is only the initial capacity.
	 */
	private SparseArray<Bitmap> oBulkBitmaps = new SparseArray<Bitmap>(300);
	private SparseArray<Bitmap> oNetBitmaps  = new SparseArray<Bitmap>(300);

	private Resources oResources;
	private int nBulkW, nBulkH, pBulkW, pBulkH;

	int yPayed;

	private static MapBitmapFactory oSelf = null;

	/**
	 * Static and overwritten with the display density each time an instance is constructed.
	 */
	public static float	fScaleDensity	= 1;

	private Bitmap oSrcBulkBmp, oSrcBulkBmp_payed;

	/**
	 * Decodes pin_spots for bulk points and ic_lock_yellow2 for the other type. Their widths and
	 * heights later size the canvas and centre the label.
	 */
	public MapBitmapFactory(Resources resources)
	{
		oResources = resources;
		fScaleDensity = resources.getDisplayMetrics().density; 

		oSrcBulkBmp = BitmapFactory.decodeResource(resources, R.drawable.pin_spots);
		oSrcBulkBmp_payed = BitmapFactory.decodeResource(resources, R.drawable.ic_lock_yellow2);
		nBulkW = oSrcBulkBmp.getWidth();
		nBulkH = oSrcBulkBmp.getHeight();
		pBulkW = oSrcBulkBmp_payed.getWidth();
		pBulkH = oSrcBulkBmp_payed.getHeight();
	}

	/**
	 * Only the Resources from the first call are kept; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static MapBitmapFactory getInstance(Resources resources)
	{
		if (oSelf == null)
		{
			oSelf = new MapBitmapFactory(resources);
		}
		return oSelf;
	}



	public Bitmap getBulkImage(int nCount, Point.EPointType ePType)
	{
		// Counts above 2000 are rounded down to whole thousands by integer division. For example,
		// 2999 / 1000 = 2 gives 2000, so nearby counts share one key.
		if (nCount > 2000)
		{
			nCount = Math.round(nCount / 1000) * 1000;
		}

		Bitmap oRes = oBulkBitmaps.get(nCount);

		// нет справа с таким ключом? сгенерировать новую
		if (oRes == null)
		{
			String sStringForPic;
			// Counts of 1000 or more are labelled in thousands. For example, 1500 becomes "1K" and
			// 3000 becomes "3K"; smaller counts are printed in full.
			if (nCount >= 1000)
			{
				sStringForPic = Integer.toString(Math.round(nCount / 1000)) + "K";
			}
			else
			{
				sStringForPic = Integer.toString(nCount);
			}

			oRes = Bitmap.createBitmap(nBulkW, nBulkH, Bitmap.Config.ARGB_8888);

			Canvas cs = new Canvas(oRes);

			Paint oPaint = new Paint();
			oPaint.setTextSize(oResources.getDimension(R.dimen.wifi_bubble_text));
			oPaint.setFakeBoldText(true);
			oPaint.setColor(oResources.getColor(R.color.light_text_buble));

			float y_coord, x_coord;

			// PT_BULK draws on pin_spots; every other point type draws on the yellow lock image
			// and uses that image's size.
			if (ePType == Point.EPointType.PT_BULK)
			{
				cs.drawBitmap(oSrcBulkBmp, 0, 0, null);

				y_coord = oPaint.measureText("Y");
				x_coord = oPaint.measureText(sStringForPic);
				x_coord = (nBulkW - x_coord) / 2;
				// The width of "Y" stands in for the text height, so the baseline sits half a
				// glyph below the centre. For example, a height of 60 and a "Y" width of 20 give a
				// baseline at 40.
				y_coord = (nBulkH + y_coord)/2;
				cs.drawText(sStringForPic, x_coord, y_coord, oPaint);
			}
			else
			{
				cs.drawBitmap(oSrcBulkBmp_payed, 0, 0, null);

				y_coord = oPaint.measureText("Y");
				x_coord = oPaint.measureText(sStringForPic);
				x_coord = (pBulkW - x_coord) / 2;
				// Dividing by 1.7 instead of 2 moves the label lower on the lock image. The same
				// numbers give (60 + 20) / 1.7 ≈ 47.
				y_coord = (pBulkH + y_coord)/1.7f;
				cs.drawText(sStringForPic, x_coord, y_coord, oPaint);
			}

		}

		return oRes;
	}

	public BitmapDescriptor getBulkImageDescriptor(int nCount, Point.EPointType ePType)
	{
		return BitmapDescriptorFactory.fromBitmap(getBulkImage(nCount, ePType));
	}

	public org.mapsforge.core.graphics.Bitmap getBulkImageMapsForgeBitmap(Resources resources, int nCount, Point.EPointType ePType)
	{
		Bitmap oBmp = getBulkImage(nCount, ePType);
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(resources, oBmp));
	}

	public Drawable getBulkImageDrawable(int nCount, Point.EPointType ePType)
	{
		return new BitmapDrawable(oResources, getBulkImage(nCount, ePType));
	}

	public Bitmap getNetworkImage(Point.EPointSpotType eSpotType, int nType, boolean bPressed)
	{
		// The key packs pressed state into the ones digit, nType into the tens and the spot
		// ordinal into the hundreds. For example, ordinal 1, nType 3 and pressed give 131; keys
		// stay distinct while nType is 0 to 9.
		int nIndex = 10*nType + 100*eSpotType.ordinal() + (bPressed ? 1 : 0);

		Bitmap oRes = oNetBitmaps.get(nIndex);
		if (oRes == null)
		{
			// Every nType branch here, and in the else part, decodes the same ic_pin_pr or
			// ic_pin_np pair; only bPressed changes the result.
			if (eSpotType == Point.EPointSpotType.PST_UNKNOWN)	// neutral
			{
				if (nType == 0)
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else if (nType == 3)
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else if (nType == 4)
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
			}
			else
			{
				Bitmap oBgBitmap;
				if (nType == 0)
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else if (nType == 3)
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else if (nType == 4)
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);
				else
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.ic_pin_pr : R.drawable.ic_pin_np);

				// For known spot types, the decoded pin is redrawn into a new ARGB_8888 bitmap of
				// the same size. The drawable's bounds end one pixel short of the width and
				// height.
				oRes = Bitmap.createBitmap(oBgBitmap.getWidth(), oBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas oCanvas = new Canvas(oRes);

				Drawable drawable = new BitmapDrawable(oResources, oBgBitmap);
				drawable.setBounds(0, 0, oBgBitmap.getWidth() - 1, oBgBitmap.getHeight() - 1);
				drawable.draw(oCanvas);
			}
		}
		return oRes;

	}

	public org.mapsforge.core.graphics.Bitmap getNetworkMapsForgeBitmap(Resources resources, Point.EPointSpotType eSpotType, int nType, boolean bPressed)
	{
		Bitmap oBmp = getNetworkImage(eSpotType, nType, bPressed);
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(resources, oBmp));
	}

	public BitmapDescriptor getNetworkImageDescriptor(Point.EPointSpotType eSpotType, int nType, boolean bPressed)
	{
		Bitmap oBmp = getNetworkImage(eSpotType, nType, bPressed);
		BitmapDescriptor oRes = BitmapDescriptorFactory.fromBitmap(oBmp);
		// The bitmap from getNetworkImage is recycled once the descriptor is built, so callers get
		// only the descriptor.
		oBmp.recycle();
		return oRes;
	}

	public Bitmap getCurrenPositionImage(Resources resources, boolean bPressed) 
	{
		// Decodes a fresh bitmap on every call, using the factory's stored Resources.
		return BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal);
	}

	public org.mapsforge.core.graphics.Bitmap getCurrenPositionForgeBitmap(Resources resources, boolean bPressed) 
	{
		Bitmap oBmp = getCurrenPositionImage(resources, bPressed);
		return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(resources, oBmp));
	}	

	/**
	 * Mutable holder for a bitmap's width and height; set returns this so calls can be chained.
	 */
	public static class BmpSize
	{
		public int W,H;
		public BmpSize set(Bitmap oBmp)
		{
			H = oBmp.getHeight();
			W = oBmp.getWidth();
			return this;
		}
	}

}
