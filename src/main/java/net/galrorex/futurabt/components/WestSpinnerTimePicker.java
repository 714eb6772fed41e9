package net.galrorex.futurabt.components;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A JSpinner to choose a time with Format ‘HH:mm:ss’
 *
 */
public class WestSpinnerTimePicker extends JSpinner
{
	/**
	 * Constructor using a SpinnerDateModel
	 */
	public WestSpinnerTimePicker()
	{
		super(new SpinnerDateModel());
		init();
	}
	
	/**
	 * Parameterized Constructor
	 * @param date initial value
	 */
	public WestSpinnerTimePicker(Date date)
	{
		super(new SpinnerDateModel());
		init();
		setValue(date);
	}
	
	
	private void init()
	{
		 DateEditor timeEditor = new DateEditor(this, "HH:mm:ss"); 
		 setEditor(timeEditor);
	}
}
