package com.renvaro.selfservice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renvaro.selfservice.ongo.R;

/**
 * The launcher: shows the main menu, a category's forms and the task screen of a form, one over
 * the other, so that Back returns to the screen before.
 */
public class ViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        // Up shows only while a screen lies over the main menu, that is, while the back stack is
        // not empty.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
                }
            }
        });
        // Only on first creation. After a recreation the fragment manager restores the shown
        // screens, and adding here would put a second menu under them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.viewer_content, new MainMenuFragment()).commit();
        }
    }

    /**
     * Shows the task screen of the form; the task screen reads these arguments.
     */
    public void openForm(String formName, String formCategory, String initialData) {
        Bundle args = new Bundle();
        args.putString("formName", formName);
        args.putString("formCategory", formCategory);
        args.putString("initialData", initialData);
        TaskFragment taskScreen = new TaskFragment();
        taskScreen.setArguments(args);
        show(taskScreen);
    }

    /**
     * Shows the forms of one category over the main menu.
     */
    public void showFormCategory(String category) {
        // Clearing first keeps a category exactly one step above the main menu, so Back returns to
        // the menu, not to an earlier category.
        showFormCategories();
        Bundle args = new Bundle();
        args.putString("formCategory", category);
        MainMenuFragment categoryMenu = new MainMenuFragment();
        categoryMenu.setArguments(args);
        show(categoryMenu);
    }

    /**
     * Goes back to the main menu.
     */
    public void showFormCategories() {
        // Pops every entry. The menu added in onCreate is not on the back stack, so it stays.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void show(Fragment screen) {
        // Each screen goes on the back stack, so Back and popBackStack return to the screen
        // before.
        getFragmentManager().beginTransaction().replace(R.id.viewer_content, screen).addToBackStack(null).commit();
    }

    /**
     * Leaves the screen shown over the menu (the task screen calls this once a form is closed),
     * and the app from the menu.
     */
    @Override
    public void onBackPressed() {
        // False when the back stack is empty, that is, on the main menu; Back then closes the
        // activity.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is the screen's first (the task screen goes back a page); else back to the screen before.
            if (!getFragmentManager().findFragmentById(R.id.viewer_content).onOptionsItemSelected(item)) {
                onBackPressed();
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_messages) {
            startActivity(new Intent(this, MessageListActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_change_password) {
            new ChangePasswordDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
