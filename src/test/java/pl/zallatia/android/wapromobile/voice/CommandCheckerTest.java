package pl.zallatia.android.wapromobile.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zallatia.android.wapromobile.R;

/**
 * Voice commands cannot be heard here (no speech model, no microphone), so this checks what the listening screens rest on: each
 * spoken command, as short as DocumentEditActivity takes a recognition (under 15 characters), maps to its own command.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandCheckerTest {

    @Test
    public void eachSpokenCommandMapsToItself() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int[][] commands = {{R.string.CommandStart, CommandChecker.COMMAND_START}, {R.string.CommandPicked, CommandChecker.COMMAND_PICKED},
                {R.string.CommandContinue, CommandChecker.COMMAND_CONTINUE}, {R.string.CommandPrevious, CommandChecker.COMMAND_PREVIOUS},
                {R.string.CommandRepeat, CommandChecker.COMMAND_REPEAT}, {R.string.CommandSave, CommandChecker.COMMAND_SAVE},
                {R.string.CommandClear, CommandChecker.COMMAND_CLEAR}, {R.string.yes, CommandChecker.COMMAND_YES}, {R.string.no, CommandChecker.COMMAND_NO},
                {R.string.Stocktaking, CommandChecker.COMMAND_STOCKTAKING}, {R.string.CommandRepeatDetail, CommandChecker.COMMAND_REPEAT_DETAIL},
                {R.string.CommandClearSingle, CommandChecker.COMMAND_CLEAR_SINGLE}, {R.string.CommandCommand, CommandChecker.COMMAND_COMMAND}};
        for (int[] command : commands) {
            String phrase = resources.getString(command[0]);
            assertTrue(phrase, phrase.length() < 15);
            assertEquals(phrase, command[1], CommandChecker.getCommand(phrase));
        }
    }
}
