/*
 * Gives a TextView link press feedback by switching its text color to a highlight on touch down
 * and back on release or cancel. It returns false, so the view's own click handling still receives
 * the event.
 */
package se.selmerex.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class LinkTouchListener implements View.OnTouchListener
{
	/**
	 * ARGB values: opaque white normally and opaque mid grey while pressed.
	 */
	private static final int TEXT_COLOR = 0xffffffff;
	private static final int TEXT_COLOR_HIGHLIGHT = 0xff7f7f7f;
	
	private int textColor = TEXT_COLOR;
	private int textColorHighlight = TEXT_COLOR_HIGHLIGHT;
	
	
	public LinkTouchListener()
	{
		this( TEXT_COLOR, TEXT_COLOR_HIGHLIGHT );
	}
	
	/**
	 * 
	 * @param textColor
	 * @param textColorHighlight
	 */
	private LinkTouchListener( int textColor, int textColorHighlight )
	{
		this.textColor = textColor;
		this.textColorHighlight = textColorHighlight;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch( View view, MotionEvent event ) 
	{
		// The view must be a TextView for the cast to succeed; other actions such as moves leave
		// the color unchanged.
		switch( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
			{
				((TextView)view).setTextColor( this.textColorHighlight );
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				((TextView)view).setTextColor( this.textColor );
				break;
			}
		}
		return false;
	}
}
