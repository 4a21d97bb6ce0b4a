/*
 * Reacts to a change of work mode. It shows the custom panel only when the custom option is
 * checked and passes the checked button's tag to the consumer. It then selects a salary option in
 * the second group: none for "work", and proportional for anything else. Last it runs the change
 * callback.
 */
package app.core;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import fun.welnotix.moyumaster.R;

public final class WorkModeListener implements RadioGroup.OnCheckedChangeListener {
    public final LinearLayout customPanel;
    public final RadioLabelUpdater tagConsumer;
    public final RadioGroup radioGroup;
    public final UiTask onChanged;

    public WorkModeListener(LinearLayout customPanel, RadioLabelUpdater tagConsumer,
                     RadioGroup radioGroup, UiTask onChanged) {
        this.customPanel = customPanel;
        this.tagConsumer = tagConsumer;
        this.radioGroup = radioGroup;
        this.onChanged = onChanged;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        customPanel.setVisibility(checkedId == R.id.override_mode_custom ? View.VISIBLE : View.GONE);
        // Every button in the group must carry a String tag, or this cast throws. A null tag still
        // selects proportional salary.
        String tag = (String) group.findViewById(checkedId).getTag();
        tagConsumer.accept(tag);
        int salaryId = "work".equals(tag) ? R.id.override_salary_none : R.id.override_salary_proportional;
        // Checking a new option in the other group can fire that group's own listener before
        // onChanged runs.
        radioGroup.check(salaryId);
        onChanged.run();
    }
}
