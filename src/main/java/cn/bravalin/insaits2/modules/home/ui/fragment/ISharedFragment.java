/*
 * Lets a fragment expose the view to use as a shared transition element.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.view.View;

public interface ISharedFragment {
    View getSharedElement();
}
