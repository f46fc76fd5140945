/*
 * Runs a customer's surveys through UserSteps from the dashboard, then checks the state saved on
 * the list, the choice state of the answer controls, or a repository query. Two tests add or
 * change survey rows with DatabaseQueryHelper after the dashboard has opened and before any survey
 * screen or query reads them.
 */
package pl.zallatia.android.wapromobile.activity.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import ZallaTia.Controls.RadioButtons.RadioButton;
import ZallaTia.Controls.TextBox.NumericTextBox;
import ZallaTia.Controls.TextBox.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.survey.controls.SurveyAnswerControl;
import pl.zallatia.android.wapromobile.activity.survey.controls.SurveyItemControl;
import pl.zallatia.android.wapromobile.repository.survey.SurveyRepository;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** A customer's survey from the customer card: filled and saved, it is listed as ready. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void filledSurveyIsSavedForTheCustomer() throws Exception {
        Activity customers = UserSteps.tap(UserSteps.dashboard(), "Kontrahenci");
        // The customer's Ankiety list must show the survey as new before it is filled.
        Activity list = UserSteps.tap(UserSteps.tap(customers, "Sklep Pod Lipą"), "Ankiety");
        assertNotNull(UserSteps.find(list, "Nowa"));
        Activity survey = UserSteps.tap(list, "Ekspozycja produktów");
        // Every radio answer reading "Tak" after trimming is chosen, then the first numeric box
        // and the first text box get their values.
        for (RadioButton answer : UserSteps.views(survey, RadioButton.class))
            if (answer.getText().toString().trim().equals("Tak"))
                answer.performClick();
        UserSteps.views(survey, NumericTextBox.class).get(0).setText("6");
        UserSteps.views(survey, TextBox.class).get(0).setText("Dobrze widoczne");
        UserSteps.find(survey, "ZAPISZ").performClick();
        // Akceptuj confirms the save, and back then resumes the list.
        UserSteps.tapInDialog("Akceptuj");
        // The save is queued on the database write thread and the list reloads once, on return: wait for the write.
        UserSteps.back(list, survey);

        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(list, "Gotowa") != null));
    }

    /** A single-choice question: choosing the second answer after the first leaves only the second chosen. */
    @Test
    public void oneOfManyKeepsOnlyTheLastChoice() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        // A fourth question on survey 1 with answers 4 and 5, both of type 3, is inserted before
        // the survey is opened, so its screen builds them.
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_SurveyQuestion (SurveyQuestionId, SurveyId, Name, Ordinal) VALUES (4, 1, 'Wielkość ekspozycji', 4)");
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_SurveyAnswer (SurveyAnswerId, SurveyQuestionId, SurveyAnswerTypeId, Name, DefaultValue, Ordinal) VALUES (4, 4, 3, 'Duża', NULL, 1), (5, 4, 3, 'Mała', NULL, 2)");
        Activity list = UserSteps.tap(UserSteps.tap(UserSteps.tap(dashboard, "Kontrahenci"), "Sklep Pod Lipą"), "Ankiety");
        Activity survey = UserSteps.tap(list, "Ekspozycja produktów");
        // The outer loop fixes the order: "Duża" is clicked first and "Mała" second.
        for (String name : new String[] {"Duża", "Mała"})
            for (RadioButton answer : UserSteps.views(survey, RadioButton.class))
                if (answer.getText().toString().trim().equals(name))
                    answer.performClick();
        StringBuilder chosen = new StringBuilder();
        // Answered ids from 4 up are collected; with 4 and 5 clicked in that order, the expected
        // "5" means the first choice was cleared.
        for (SurveyItemControl item : UserSteps.views(survey, SurveyItemControl.class))
            for (SurveyAnswerControl answer : item.getAnswerControls())
                if (answer.getAnswerId() >= 4 && answer.hasAnswer())
                    chosen.append(answer.getAnswerId());
        assertEquals("5", chosen.toString());
    }

    /** A survey required after the visit whose validity ended in January 2025 is not one the customer still has to answer. */
    @Test
    public void endedRequiredSurveyIsNotPending() throws Exception {
        UserSteps.dashboard();
        // Survey 1 is made required after a visit but valid only to 31 January 2025, so the query
        // for 2 must not count it as unanswered.
        DatabaseQueryHelper.ExecuteUpdate("UPDATE dbo_Survey SET RequiredAfterVisit = 1, ValidTo = '2025-01-31 00:00:00.000' WHERE SurveyId = 1");
        assertFalse(new SurveyRepository(null).survayWithoutAnswer(2));
    }
}
