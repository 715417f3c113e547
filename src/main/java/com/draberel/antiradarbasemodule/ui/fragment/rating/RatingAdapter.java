/*
 * Lays out the rating screen as one RecyclerView list: a score cell at position 0, an optional
 * Мир/Регион switch at position 1, then rating rows, with an omission cell inserted at a fixed
 * position when the rating presenter asks for one. The presenter fields are assigned from outside
 * before the list is refreshed. getItemViewType, onCreateViewHolder and onBindViewHolder must
 * agree on the same position arithmetic, which positionShift and possibleOmissionItemPosition keep
 * in one place.
 */
package com.draberel.antiradarbasemodule.ui.fragment.rating;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.ui.fragment.rating.content.RatingPresenter;
import com.draberel.antiradarbasemodule.ui.fragment.rating.content.RegionSwitchPresenter;
import com.draberel.antiradarbasemodule.ui.fragment.rating.content.ScorePresenter;

// **********
// ** Класс адаптера из фрагмента со списком рейтинга
// ***
public class RatingAdapter extends RecyclerView.Adapter {
    /** Рейтинг*/
    @Nullable
    public RatingPresenter ratingPresenter;
    /** Cчет*/
    @Nullable
    public ScorePresenter scorePresenter;
    /** Слайдер Мир/Регион*/
    @Nullable
    public RegionSwitchPresenter regionSwitchPresenter;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type numbers here match those returned by getItemViewType.
        switch (viewType) {
            case 0:
                //Ячейка со счетом
                return scorePresenter.scoreView(parent);
            case 1:
                //Слайдер Мир/Регион
                return regionSwitchPresenter.switchCell(parent);
            case 2:
                // Ячейка с рейтингом
                return ratingPresenter.ratingCell(parent);
            case 3:
                // Ячейка-пропуск в списке рейтинга
                return ratingPresenter.omissionCell(parent);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            scorePresenter.bindScoreView(holder);
            return;
        }

        if (regionSwitchPresenter != null && position == 1) {
            regionSwitchPresenter.bindViewHoler(holder);
            return;
        }

        int positionShift = positionShift();

        // The omission cell has nothing to bind, and every rating row after it sits one position
        // further down. Example with the switch: shift 2, omission at 12, so position 13 maps to
        // rating index 13 - 3 = 10.
        if (ratingPresenter.needsOmission) {
            if (position == possibleOmissionItemPosition()) {
                return;
            } else if (position > possibleOmissionItemPosition()) {
                positionShift += 1;
            }
        }

        ratingPresenter.bindViewHolder(holder, position - positionShift);
    }

    private int positionShift() {
        // Rows ahead of the rating rows: the score cell, plus the switch when it is present.
        return (regionSwitchPresenter != null) ? 2 : 1;
    }

    private int possibleOmissionItemPosition() {
        // The omission cell follows ten rating rows: position 11 without the switch, 12 with it.
        return positionShift() + 10;
    }

    @Override
    public int getItemCount() {
        // Counts one cell each for score and switch, the presenter's rows, and one more for the
        // omission cell.
        int itemCount = 0;
        if (scorePresenter != null) {
            itemCount = 1;
        }

        if (ratingPresenter != null) {
            itemCount += ratingPresenter.itemsCount();

            if (ratingPresenter.needsOmission) {
                itemCount += 1;
            }
        }

        if (regionSwitchPresenter != null) {
            itemCount += 1;
        }
        return itemCount;
    }

    /**
     * Возвращает целочисленную константу, используемую в качестве идентификатора типа представления для указанной позиции.
     * Представления разных типов не могут использовать повторно внутренний кэш представлений.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == possibleOmissionItemPosition() && ratingPresenter.needsOmission) {
            return 3;
        } else if (regionSwitchPresenter != null && position == 1) {
            return 1;
        }
        return 2;
    }
}
