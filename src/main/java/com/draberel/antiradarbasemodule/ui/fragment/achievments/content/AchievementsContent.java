/*
 * Loads achievement progress and grade results asynchronously, then rebuilds the three display
 * sections from them. loadContent swaps in an empty section list and registers a notify block on a
 * DispatchGroup before starting the chain. updateProgressWithGroup refreshes progress; only on
 * success does it start the grade scheme load, which enters the group before the outer callback
 * leaves it, so the count does not drop to zero between the two steps. The notify block then
 * builds sections and reports whether a grade result exists.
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

public class AchievementsContent
{
    /**
     * Source of both the progress saver and the grade calculator used across the load chain.
     */
    private AchievementCenter center;

    /**
     * Public and replaced on every load, so a caller holding an earlier list reference will not
     * see sections added later.
     */
    public List<AchievementSection> sections;
    private Context context;

    private AchievementProgress progress;
    /**
     * Never reset to null, so a result from an earlier load stays in place when a later scheme
     * load fails.
     */
    private AchievementGradeCalculationResult gradeCalculationResult;


    public AchievementsContent(AchievementCenter achievementCenter, Context context)
    {
        super();
        this.center = achievementCenter;
        this.sections = new ArrayList<AchievementSection>();
        this.context = context;
    }


    /**
     * Sections are replaced by a fresh empty list at once. The handler receives false while no
     * grade scheme has loaded yet; the list then stays empty.
     */
    public void loadContent(final LoadCompletionHandler handler)
    {
        final DispatchGroup dispatchGroup = new DispatchGroup();

        this.sections = new ArrayList<AchievementSection>();

        dispatchGroup.setNotifyBlock(new DispatchGroup.DispatchGroupNotify()
        {
            public void onNotify()
            {
                updateForLoadedData();

                handler.handle(gradeCalculationResult != null);
            }
        });

        updateProgressWithGroup(dispatchGroup);
    }


    private void updateProgressWithGroup(final DispatchGroup dispatchGroup)
    {
        // Cached total is read first, so a failed refresh still leaves progress holding the
        // pre-refresh value.
        this.progress = this.center.getProgressSaver().getTotalProgress();

        // Entered before the async call so the group cannot notify before this callback runs.
        dispatchGroup.enter();
        this.center.getProgressSaver().updateProgressNowWithHandler(new AchievementProgressSaver.UpdateHandler()
        {
            public void onHandle(boolean success, Object data)
            {
                if (success)
                {
                    progress = center.getProgressSaver().getTotalProgress();

                    // Called before the leave below, so the nested enter keeps the group open
                    // until the scheme callback finishes.
                    loadGradeSchemeWithGroup(dispatchGroup);
                }

                dispatchGroup.leave();
            }
        });
    }


    private void loadGradeSchemeWithGroup(final DispatchGroup dispatchGroup)
    {
        dispatchGroup.enter();
        this.center.getCalculator().loadGradeSchemeWithHandler(new AchievementCalculator.AchievementSchemeLoadHandler()
        {
            public void onHandle(boolean success, Object data)
            {
                if (success)
                {
                    // Grades are computed from the progress just read after the refresh.
                    gradeCalculationResult = center.getCalculator().calculateGradesForProgress(progress);
                }

                dispatchGroup.leave();
            }
        });
    }


    private void updateForLoadedData()
    {
        if (this.gradeCalculationResult != null)
        {
            this.showData();
        }
    }


    private void showData()
    {
        AchievementGradeScheme gradeScheme = this.center.getCalculator().getGradeScheme();

        // All three sections get the same scheme, result, progress and context, and are listed in
        // a fixed order: distance, confirmation, upgrade.
        AchievementDistanceSection distanceSection = new AchievementDistanceSection(gradeScheme, this.gradeCalculationResult, this.progress, context);
        final AchievementConfirmationSection confirmationSection = new AchievementConfirmationSection(gradeScheme, this.gradeCalculationResult, this.progress, context);
        final AchievementUpgradeSection upgradeSection = new AchievementUpgradeSection(gradeScheme, this.gradeCalculationResult, this.progress, context);

        this.sections.clear();
        this.sections.add(distanceSection);
        this.sections.add(confirmationSection);
        this.sections.add(upgradeSection);
    }


    public interface LoadCompletionHandler
    {
        /**
         * The boxed Boolean is always non-null when loadContent calls it.
         */
        void handle(Boolean success);
    }
}
