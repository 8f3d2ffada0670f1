package cn.bravalin.slidingmenulibrary.lib.app;

import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.slidingmenulibrary.lib.SlidingMenu;

/**
 * The Interface SlidingActivityBase.
 */
public interface SlidingActivityBase {

	/**
	 * Sets the behind content view.
	 * 
	 * @param id
	 *            the new behind content view
	 */
	public void setBehindContentView(int id);

	/**
	 * Sets the behind content view.
	 * 
	 * @param v
	 *            the v
	 * @param params
	 *            the params
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);

	/**
	 * Sets the behind content view.
	 * 
	 * @param v
	 *            the new behind content view
	 */
	public void setBehindContentView(View v);

	/**
	 * Gets the sliding menu.
	 * 
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Toggle.
	 */
	public void toggle();

	/**
	 * Show content.
	 */
	public void showContent();

	/**
	 * Show menu.
	 */
	public void showMenu();

	/**
	 * Show secondary menu.
	 */
	public void showSecondaryMenu();

	/**
	 * Sets the slidingactionbarenabled.
	 * 
	 * @param slidingActionBarEnabled
	 *            true to enable the sliding actionbar, false to disable it
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

}
