/*
 * Loads the data behind the achievements screen in two chained asynchronous steps, then builds the
 * sections list. First the progress is refreshed through the progress saver. Only if that succeeds
 * is the grade scheme loaded and grades calculated from that progress. A DispatchGroup tracks both
 * steps, and its notify block builds the distance, confirmation and upgrade sections from the
 * shared scheme, grade result and progress before calling the handler. loadContent resets the list
 * and the result, so sections stays empty unless both steps succeed.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments.content;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.achievements.AchievementCalculator;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeScheme;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgressSaver;
import com.draberel.antiradarbasemodule.logic.common.DispatchGroup;

import java.util.ArrayList;
import java.util.List;

public class AchievmentsContent
{
    private AchievementCenter center;
    private AchievementProgress progress;
    private AchievementGradeCalculationResult gradeCalculationResult;

    /**
     * Replaced with a new empty list at each loadContent and filled only by showData.
     */
    public List<AchievmentSection> sections;
    private Context context;

    public AchievmentsContent(AchievementCenter achievementCenter, Context context)
    {
        center = achievementCenter;
        sections = new ArrayList<AchievmentSection>();
        this.context = context;
    }

    public interface LoadCompletionHandler
    {
        void handle(Boolean bool);
    }

    public void loadContent(final LoadCompletionHandler handler)
    {
        DispatchGroup group = new DispatchGroup();
        sections = new ArrayList<AchievmentSection>();
        // Reset so that a result from an earlier load cannot produce sections if this load fails.
        gradeCalculationResult = null;

        group.setNotifyBlock(new DispatchGroup.DispatchGroupNotify()
        {
            @Override
            public void onNotify()
            {
                updateForLoadedData();

                // The handler gets true in every case; a failed load shows only as an empty
                // sections list.
                handler.handle(true);
            }
        });

        updateProgressWithGroup(group);
    }

    private void updateProgressWithGroup(final DispatchGroup group)
    {
        // The stored progress is read first so progress holds a value even when the update fails;
        // on success it is read again.
        progress = center.getProgressSaver().getTotalProgress();

        group.enter();
        center.getProgressSaver().updateProgressNowWithHandler(new AchievementProgressSaver.UpdateHandler()
        {
            @Override
            public void onHandle(boolean success, Object resultObject)
            {
                if (success)
                {
                    progress = center.getProgressSaver().getTotalProgress();

                    // The scheme step enters the group before this callback leaves, so the group
                    // does not finish between the two steps.
                    loadGradeSchemeWithGroup(group);
                }

                group.leave();
            }
        });
    }

    private void loadGradeSchemeWithGroup(final DispatchGroup group)
    {
        group.enter();
        center.getCalculator().loadGradeSchemeWithHandler(new AchievementCalculator.AchievementSchemeLoadHandler()
        {
            @Override
            public void onHandle(boolean success, Object resultObject)
            {
                if (success)
                {
                    // Grades use the progress just refreshed, so the scheme step must follow the
                    // progress step.
                    gradeCalculationResult = center.getCalculator().calculateGradesForProgress(progress);
                }

                group.leave();
            }
        });
    }

    private void updateForLoadedData()
    {
        // Null means one of the steps failed, so no sections are built.
        if (gradeCalculationResult != null)
        {
            showData();
        }
    }

    private void showData()
    {
        AchievementGradeScheme scheme = center.getCalculator().getGradeScheme();

        AchievmentDistanceSection distanceSection = new AchievmentDistanceSection(scheme, gradeCalculationResult, progress, context);
        AchievmentConfirmationSection confirmationSection = new AchievmentConfirmationSection(scheme, gradeCalculationResult, progress, context);
        AchievmentUpgradeSection upgradeSection = new AchievmentUpgradeSection(scheme, gradeCalculationResult, progress, context);

        // Sections are added in the order distance, confirmation, upgrade.
        sections.clear();
        sections.add(distanceSection);
        sections.add(confirmationSection);
        sections.add(upgradeSection);
    }
}
