package ru.brarovel.bestcook;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test (surefire runs it only by name): the launcher activity
 * launched under Robolectric with the stub server up, and what the main screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        try (AutoCloseable server = App.startServer()) {
            MainActivity main = App.start();
            RecyclerView list = App.list(main, 1);
            System.out.println("== " + main.getTitle() + ": " + main.toolbar.getSubtitle());
            for (IDrawerItem item : main.navDrawer.getDrawerItems()) {
                if (item instanceof Nameable) System.out.println("drawer: " + ((Nameable) item).getName().getText());
            }
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println("recipe: " + App.recipeName(list, i));
            }
        }
    }
}
