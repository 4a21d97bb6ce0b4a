/*
 * Click handler for the step editor. Mode 0 opens a dialog that lists the saved templates; each
 * template button applies its stages to the given step views through another listener. Mode 1
 * appends a new step row. Any other mode removes the last step, and the constructor without a mode
 * always builds that removal mode. The steps list and the layout must stay aligned, because
 * removal takes the last list item and then removes its root view from the layout.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

public final class StepListListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final ArrayList steps;

    public StepListListener(MainActivity activity,
                                  LinearLayout layout,
                                  ArrayList steps,
                                  int n) {
        this.mode = n;
        this.activity = activity;
        this.layout = layout;
        this.steps = steps;
    }

    public StepListListener(MainActivity activity,
                            ArrayList steps,
                            LinearLayout layout) {
        this.mode = 2;
        this.activity = activity;
        this.steps = steps;
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        LinearLayout layout = this.layout;
        ArrayList steps = this.steps;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                PlanStore settings = activity.settings;
                // This runs before the loop reads settings.templates.
                settings.ensureDefaultTemplate();
                LinearLayout content = activity.makeCard(
                        "套用预设模板",
                        "只替换任务步骤，不覆盖待办标题和备注。");
                for (Template template : (ArrayList<Template>) settings.templates) {
                    Button button = activity.makeButton(
                            template.name + " · " + template.stages.size() + " 步",
                            activity.secondaryColor(),
                            activity.getAccentColor(),
                            new DialogActionListener2(activity, this.layout, this.steps, template, 5));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(46.0f));
                    params.topMargin = activity.dpToPx(8.0f);
                    content.addView(button, params);
                }
                // The dialog is created before the close row is added, so the close button's
                // listener can hold it.
                AlertDialog dialog = activity.createDialog(content);
                ViewGroup buttonRow = activity.makeRow();
                buttonRow.addView(
                        activity.makeButton("关闭", activity.primaryColor(), activity.primaryTextColor(),
                                new DialogDismissListener(dialog, 16)),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(48.0f)));
                content.addView(buttonRow);
                return;
            }

            case 1: {
                steps.size();
                activity.addStepRow(layout, steps, null);
                return;
            }

            default: {
                // At least one step must remain; with one step or none, only a toast is shown.
                if (steps.size() <= 1) {
                    Toast.makeText(activity, "至少保留一步", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A last step whose handler reports hasCompletedDate() is added back at the end and
                // kept. The list order stays the same.
                DialogFormViews last = (DialogFormViews) steps.remove(steps.size() - 1);
                // A null handler counts as not completed, so that step is removed.
                if (last.handler != null && last.handler.hasCompletedDate()) {
                    steps.add(last);
                    Toast.makeText(activity, "已完成步骤不能取消", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The step leaves the list first and then its view leaves the layout. With three
                // steps, the third is dropped from both.
                layout.removeView(last.root);
            }
        }
    }
}
