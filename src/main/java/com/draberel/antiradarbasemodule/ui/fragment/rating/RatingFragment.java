/*
 * Shows the user's score and a world or regional rating table in a list, loading everything
 * asynchronously each time the view is created or the refresh button is pressed. reloadData starts
 * a DispatchGroup with two chains: a progress update followed by the score and grade schemes, and
 * the regions followed by the world and region tables. Each load enters the group and leaves it in
 * its handler. The notify block then checks the results and either shows the error view or fills
 * the RatingAdapter's presenters. Table rows are sorted locally by scores computed from each
 * entry's progress, and the region switch rebuilds the rating presenter for the other table.
 */
package com.draberel.antiradarbasemodule.ui.fragment.rating;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCalculator;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementClient;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementGradeEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgressSaver;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementRatingTable;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementRatingTableEntry;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementRegion;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementScoreCalculationResult;
import com.draberel.antiradarbasemodule.logic.achievements.LocalizableStrings;
import com.draberel.antiradarbasemodule.logic.common.DispatchGroup;
import com.draberel.antiradarbasemodule.logic.user.User;
import com.draberel.antiradarbasemodule.ui.fragment.rating.content.RatingPresenter;
import com.draberel.antiradarbasemodule.ui.fragment.rating.content.RegionSwitchPresenter;
import com.draberel.antiradarbasemodule.ui.fragment.rating.content.ScorePresenter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// **********
// ** Класс фрагмента со списком рейтинга
// ***
public class RatingFragment extends Fragment {

    /**
     * Shared achievement services: the progress saver, the score and grade calculator, and the
     * rating client.
     */
    private AchievementCenter center = AchievementCenter.defaultCenter();

    private User user;

    private RatingAdapter adapter;
    private AchievementProgress progress;
    private AchievementScoreCalculationResult scoreResult;
    private AchievementGradeCalculationResult gradeResult;
    /**
     * Table on screen now; always the same object as worldTable or regionTable, compared by
     * reference in switchTable.
     */
    private AchievementRatingTable currentTable;
    private AchievementRatingTable worldTable;
    private AchievementRatingTable regionTable;


    /**
     * Region list from the last successful regions load; regionByCode scans it.
     */
    private List<AchievementRegion> regions;
    /**
     * The user's own region, null when the user has no region code or no listed region matches it;
     * the switch is shown only when it is set.
     */
    private AchievementRegion region;

    private RecyclerView mListView;
    private ProgressBar mLoadingProgress;

    private View loadErrorView;

    private Button refreshButton;

    // **********
    // ** Берем текущего пользователя
    // ***
    public RatingFragment() {

        // The Parse current user is read once, at construction; later calls use this User object.
        user = User.fromParseUser(ParseUser.getCurrentUser());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // **********
    // ** Разметка фрагмента
    // ***
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        adapter = new RatingAdapter();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.account_tab_list, container, false);

        // Set the adapter
        mListView = (RecyclerView) view.findViewById(R.id.list);
        Context context = mListView.getContext();
        mListView.setLayoutManager(new LinearLayoutManager(context));
        mListView.setAdapter(adapter);

        // Loading progress view
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        loadErrorView = view.findViewById(R.id.account_errorView);
        // Stays hidden until a load finishes without the required results.
        loadErrorView.setVisibility(View.GONE);

        refreshButton = (Button) view.findViewById(R.id.account_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh reruns the whole load; the fields keep their earlier values until new
                // ones arrive.
                reloadData();
            }
        });

        // Data loads each time the view is created, after the adapter is in place, since the
        // notify block fills that adapter.
        reloadData();

        return view;
    }

    // ======================================================================
    // region Вспомогательные геттеры
    // ======================================================================

    private Number userRegionCode() {
        return user.getRegionCode();
    }

    private String userName() {
        return user.getNameForRatingTable();
    }

    // endregion

    // ======================================================================
    // region Загрузка данных
    // ======================================================================

    private void reloadData() {
        // The spinner stays visible until the group's notify block hides it.
        mLoadingProgress.setVisibility(View.VISIBLE);

        final DispatchGroup group = new DispatchGroup();
        group.setNotifyBlock(new DispatchGroup.DispatchGroupNotify() {
            @Override
            public void onNotify() {
                updateForLoadedData();
                mLoadingProgress.setVisibility(View.GONE);
            }
        });

        // The two chains run side by side; in each, the follow-up loads call enter inside the
        // handler before that handler calls leave.
        updateProgressWithGroup(group);
        loadRegionWithGroup(group);
    }

    private void updateProgressWithGroup(final DispatchGroup group) {
        // The saved total is read first so that progress has a value even when the update below
        // fails.
        progress = center.getProgressSaver().getTotalProgress();

        group.enter();
        center.getProgressSaver().updateProgressNowWithHandler(new AchievementProgressSaver.UpdateHandler() {
            @Override
            public void onHandle(boolean success, Object error) {
                // Schemes load only after a successful update, and score and grade are then
                // computed for the fresh progress; on failure scoreResult and gradeResult are left
                // as they were.
                if (success) {
                    progress = center.getProgressSaver().getTotalProgress();
                    loadScoreSchemeWithGroup(group);
                    loadGradeSchemeWithGroup(group);
                }
                group.leave();
            }
        });


    }

    /**
     * Runs inside the progress update handler, so progress here is the fresh total.
     */
    private void loadScoreSchemeWithGroup(final DispatchGroup group) {
        group.enter();
        center.getCalculator().loadScoreSchemeWithHandlerAsync(new AchievementCalculator.AchievementSchemeLoadHandler() {
            @Override
            public void onHandle(boolean success, Object error) {
                if (success) {
                    scoreResult = center.getCalculator().calculateScoreForProgress(progress);
                }
                group.leave();
            }
        });
    }

    private void loadGradeSchemeWithGroup(final DispatchGroup group) {
        group.enter();
        center.getCalculator().loadGradeSchemeWithHandler(new AchievementCalculator.AchievementSchemeLoadHandler() {
            @Override
            public void onHandle(boolean success, Object error) {
                if (success) {
                    gradeResult = center.getCalculator().calculateGradesForProgress(progress);
                }
                group.leave();
            }
        });
    }

    private void loadRegionWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getRegionsWithHandler(new AchievementClient.RegionsHandler() {
            @Override
            public void onHandle(List<AchievementRegion> regionList, Object error) {
                // Tables load only after regions arrive, so whenever worldTable is set, regions is
                // set too and regionByCode can scan it.
                if (regionList != null) {
                    regions = regionList;
                    Number regionCode = userRegionCode();

                    if (regionCode != null) {
                        // With no region code, region keeps its earlier value.
                        region = regionByCode(regionCode.intValue());
                    }

                    loadWorldTableWithGroup(group);
                    loadRegionTableWithGroup(group);
                }
                group.leave();
            }
        });
    }

    private void loadWorldTableWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getWorldRatingWithHandler(new AchievementClient.RatingHandler() {
            @Override
            public void onHandle(AchievementRatingTable table, Object error) {
                // A missing table leaves worldTable as it was, so a failed refresh can still show
                // a table from an earlier load.
                if (table != null) {
                    worldTable = table;
                }
                group.leave();
            }
        });
    }

    private void loadRegionTableWithGroup(final DispatchGroup group) {
        group.enter();
        center.getClient().getRegionRatingWithHandler(new AchievementClient.RatingHandler() {
            @Override
            public void onHandle(AchievementRatingTable table, Object error) {
                // The same holds for the region table, which may stay null; the switch is then
                // left out.
                if (table != null) {
                    regionTable = table;
                }
                group.leave();
            }
        });
    }

    // endregion

    // ======================================================================
    // region Обновление интерфейса
    // ======================================================================

    private void updateForLoadedData() {
        // The grade result, the score result and the world table are required (the score cell and
        // the rows' scores need the score scheme). The region table may be missing.
        if (gradeResult == null || scoreResult == null || worldTable == null) {
            loadErrorView.setVisibility(View.VISIBLE);
            return;
        }
        loadErrorView.setVisibility(View.GONE);
        showData();

    }

    /**
     * The score and rating presenters are replaced on each call, and the rating always starts on
     * the world table.
     */
    private void showData() {

        // Счет
        adapter.scorePresenter = new ScorePresenter(scoreResult, progress, getContext());

        //Начальная таблица с рейтингом
        switchToTable(worldTable);

        // Слайдер
        if (region != null && regionTable != null) {
            String switchTitle = LocalizableStrings.currentLocaleString(region.getLocalizableTitle());

            adapter.regionSwitchPresenter = new RegionSwitchPresenter(switchTitle, new RegionSwitchPresenter.RegionSwitchAction() {
                @Override
                public void onSwitch() {
                    RatingFragment.this.switchTable();
                }
            });
        }

        // One full refresh, since the item count and every view type can change.
        adapter.notifyDataSetChanged();
    }

    private void switchTable() {
        // Reference comparison: any table other than worldTable counts as regional, so each tap
        // flips between the two and showsRegion follows the table just chosen.
        if (currentTable == worldTable) {
            switchToTable(regionTable);
            adapter.regionSwitchPresenter.showsRegion = true;
        } else {
            switchToTable(worldTable);
            adapter.regionSwitchPresenter.showsRegion = false;
        }
        adapter.notifyDataSetChanged();
    }

    private void switchToTable(AchievementRatingTable table) {
        // needsOmission is set when the user's one-based position is beyond 11. Example with ten
        // top entries: position 25 gives 11 items and an omission cell before the user's row;
        // position 11 gives the user's row right after the tenth, with no gap to mark.
        adapter.ratingPresenter = new RatingPresenter(
                ratingItemsFromTable(table),
                table.getUserPosition() > 11,
                getContext());
        // Recorded so that switchTable knows which table is on screen.
        currentTable = table;
    }

    private AchievementRegion regionByCode(int code) {
        // Linear scan returning the first region with the code, or null.
        for (AchievementRegion region : regions) {
            if (region.getCode() == code) {
                return region;
            }
        }
        return null;

    }

    private List<RatingPresenter.RatingPresenterItem> ratingItemsFromTable(AchievementRatingTable table) {

        // Сортируем не предпосчитанные данные

        List<AchievementRatingTableEntry> sorted = new ArrayList<AchievementRatingTableEntry>();
        // Kept in the same descending order as sorted, so index i of one pairs with index i of the
        // other.
        List<Number> scores = new ArrayList<Number>();

        // Ищем нужную нам позицию и составляем таблицу
        for (AchievementRatingTableEntry entry : table.getTopEntries()) {

            // Each entry's score is computed here from its progress with the loaded score scheme,
            // not taken from the table.
            AchievementScoreCalculationResult entryScore = center.getCalculator().calculateScoreForProgress(entry.getProgress());
            Integer score =  new Integer(entryScore.getTotalScore());
            // Insertion sort: the new score joins the list, the list is re-sorted descending, and
            // the first index holding an equal value is where the entry goes. Example: scores 50,
            // 80, 60 for A, B, C give orders [A], [B, A], [B, C, A]; on a tie the later entry is
            // placed before the earlier one.
            scores.add(score);
            // Тут надо знать уже совокупность очков, что бы каждую новую запись двигать на свое место
            Collections.sort(scores, Collections.<Number>reverseOrder());

            // найдя следующую позицию ставим его в отсортированный список
            sorted.add(scores.indexOf(score), entry);
        }

        List<RatingPresenter.RatingPresenterItem> items = new ArrayList<RatingPresenter.RatingPresenterItem>();
        for (AchievementRatingTableEntry entry : sorted) {

            // indexOf finds the entry's slot in sorted, which gives both its score and its
            // one-based rank.
            int index = sorted.indexOf(entry);
            items.add(presenterItemFor(entry, scores.get(index).intValue(), index + 1));
        }

        // The user's own row is appended when their 1-based table position lies past the top
        // entries. The position is passed on unchanged.
        if (table.getUserPosition() > items.size()) {
            items.add(userPresenterItem(table.getUserPosition()));
        }

        return items;
    }

    private RatingPresenter.RatingPresenterItem presenterItemFor(
            AchievementRatingTableEntry entry, int score, int position) {

        // Grade and region are worked out for each entry from its own progress and region code.
        AchievementGradeCalculationResult gradeResult = center.getCalculator().calculateGradesForProgress(entry.getProgress());
        // The title shown is that of the last completed distance entry; with none, no grade shows.
        String gradeString = "";
        if (gradeResult.getCompletedDistanceEntryCount() > 0) {
            // The completed count minus one is the zero-based index into the scheme's distance
            // entries: three completed gives entry 2.
            AchievementGradeEntry gradeEntry = (AchievementGradeEntry) center.
                    getCalculator().
                    getGradeScheme().getDistanceEntries().
                    get(gradeResult.getCompletedDistanceEntryCount() - 1);

            gradeString = LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle());
        }
        AchievementRegion region = regionByCode(entry.getRegionCode());

        // Unknown region codes show an empty string.
        String regionString = "";
        if (region != null) {
            regionString = LocalizableStrings.currentLocaleString(region.getLocalizableTitle());
        }

        return new RatingPresenter.RatingPresenterItem(
                position,
                entry.getName(),
                gradeString,
                score,
                regionString);
    }

    private RatingPresenter.RatingPresenterItem userPresenterItem(int position) {

        // The user's grade comes from the fragment's gradeResult, not from a calculation on a
        // table entry. With no completed distance entry no grade shows.
        String gradeString = "";
        if (gradeResult.getCompletedDistanceEntryCount() > 0) {
            AchievementGradeEntry gradeEntry = (AchievementGradeEntry) center
                    .getCalculator()
                    .getGradeScheme()
                    .getDistanceEntries()
                    .get(gradeResult.getCompletedDistanceEntryCount() - 1);

            gradeString = LocalizableStrings.currentLocaleString(gradeEntry.getLocalizableTitle());
        }
        // Name, score and region come from the current user and the fragment's own scoreResult,
        // not from any table entry.
        Number regionCode = userRegionCode();
        String regionString = "";

        // Either a missing code or an unlisted code leaves the region empty.
        if (regionCode != null) {
            AchievementRegion region = regionByCode(regionCode.intValue());
            if (region != null) {
                regionString = LocalizableStrings.currentLocaleString(region.getLocalizableTitle());
            }
        }

        return new RatingPresenter.RatingPresenterItem(
                position,
                this.userName(),
                gradeString,
                scoreResult.getTotalScore(),
                regionString);
    }

    // endregion
}
