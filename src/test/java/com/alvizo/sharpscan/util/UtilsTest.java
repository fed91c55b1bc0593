/*
 * Small checks of the utility classes: the neighbour lookup on a one-item list, the text form of a
 * state machine super-state, the index events and collating of ObservableList, and a failed file
 * copy that must leave the destination untouched.
 */
package com.alvizo.sharpscan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.util.fsm.SuperState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilsTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private enum Page { ONE }

    @Test
    public void aPageAloneIsItsOwnNeighbourAndASuperStateNamesItsStates() {
        // With the third argument true, the only element of a list is its own predecessor.
        assertEquals("a", Utils.elementBefore(Collections.singletonList("a"), "a", true));
        // An anonymous subclass is enough here; toString lists the states that have been added.
        SuperState<Page, String> state = new SuperState<Page, String>() {};
        state.getStates().add(Page.ONE);
        assertEquals("SuperState for [ONE]", state.toString());
    }

    @Test
    public void aListReportsEachPlaceItRemovesAnItemFrom() {
        ObservableList<String> list = new ObservableList<>();
        list.addAll(Arrays.asList("a", "b", "a", "c"));
        final List<Integer> removed = new ArrayList<>();
        list.addListener(new ObservableList.ChangeListenerAdapter<String>() {
            @Override
            public void onRemoved(int index) {
                removed.add(index);
            }
        });
        // Index 2 is reported before index 0, so removal runs from the end and each reported index
        // was valid at the time. In "a, b, a, c", removing index 2 first leaves the first "a" at
        // index 0.
        list.removeAll(Collections.singletonList("a"));
        assertEquals(Arrays.asList("b", "c"), list);
        assertEquals(Arrays.asList(2, 0), removed);
    }

    @Test
    public void collatingReportsAChangeOnlyWhenOneIsMade() {
        List<String> target = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // collate returns false when the target already matches the source; after a reorder it
        // returns true and leaves the target in the source's order.
        assertFalse(ObservableList.collate(target, Arrays.asList("a", "b", "c"), null, null));
        assertTrue(ObservableList.collate(target, Arrays.asList("c", "a", "b"), null, null));
        assertEquals(Arrays.asList("c", "a", "b"), target);
    }

    @Test
    public void aCopyFromAFileThatCannotBeReadLeavesTheDestination() throws Exception {
        File destination = folder.newFile("product.jpg");
        // The destination is filled first so the test can show it is not truncated when the source
        // cannot be opened.
        Files.write(destination.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        try {
            Utils.copyOrMoveFile(new File(folder.getRoot(), "missing.jpg"), destination, true);
            fail();
        } catch (IOException expected) {
        }
        // The IOException is raised before the destination is touched, so its old bytes are still
        // there.
        assertArrayEquals("kept".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(destination.toPath()));
    }
}
