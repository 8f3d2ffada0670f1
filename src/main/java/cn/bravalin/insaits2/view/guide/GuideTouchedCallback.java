/*
 * Lets whatever hosts a guide view learn that the guide was touched.
 */
package cn.bravalin.insaits2.view.guide;

public interface GuideTouchedCallback {
	void onGuideTouched();
}
