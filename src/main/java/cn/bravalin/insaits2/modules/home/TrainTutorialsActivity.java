/*
 * Starts itself with a tutorial index in its intent and, on first creation, puts a
 * TrainTutorialsFragment for that index straight into the window's content view, with no layout of
 * its own.
 */
package cn.bravalin.insaits2.modules.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.bravalin.insaits2.modules.home.ui.fragment.TrainTutorialsFragment;

/**
 * Shows one training's tutorial (0 juggle, 1 kick, 2 tip tap, 3 pull back); the fragment's close
 * button finishes it.
 */
public class TrainTutorialsActivity extends AppCompatActivity {
    protected static final String EXTRA_INDEX = "index";

    public static void redirectTo(Context context, int index) {
        Intent intent = new Intent(context, TrainTutorialsActivity.class);
        intent.putExtra(EXTRA_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked so that after recreation the restored fragment and its state are kept rather
        // than replaced by a fresh one; a missing index extra falls back to 0.
        if (savedInstanceState == null) {
            int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TrainTutorialsFragment.newInstance(index))
                    .commit();
        }
    }
}
