/*
 * Toggle button whose off label reflects a three-way state: STATE_CONFIG shows the configure text,
 * any other value the plain off text.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SnowcapSwitchButton extends ToggleButton
{
	public final static int STATE_CONFIG = -1;
	public final static int STATE_OFF = 0;
	public final static int STATE_ON = 1;

	private int mState = STATE_CONFIG;

	public SnowcapSwitchButton(Context context)
	{
		super(context);
	}

	public SnowcapSwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SnowcapSwitchButton(Context context, AttributeSet attrs,
	        int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public int getState()
	{
		return mState;
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		// Re-applying the state refreshes the off label each time the button is unchecked.
		if (checked == false)
		{
			setState(mState);
		}
	}

	public void setState(int state)
	{
		mState = state;
		// Any value other than STATE_CONFIG, including STATE_ON, gets the plain off text.
		if (mState == STATE_CONFIG)
		{
			setTextOff(getContext().getString(R.string.bt_state_config));
		}
		else
		{
			setTextOff(getContext().getString(R.string.bt_state_off));
		}
	}
}
