/*
 * Saves the template dialog's contents when its button is tapped. The steps are gathered from the
 * activity first. Then either the given template is updated or a new one is created, and finally
 * the dialog is replaced by the template manager.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fun.welnotix.moyumaster.MainActivity;

import java.util.ArrayList;

public final class SaveTemplateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ArrayList templates;
    public final boolean isEdit;
    public final Template template;
    public final EditText input;
    public final AlertDialog dialog;

    public SaveTemplateClickListener(MainActivity activity, ArrayList templates, boolean isEdit,
                                     Template template, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.templates = templates;
        this.isEdit = isEdit;
        this.template = template;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ArrayList templates = this.templates;
        MainActivity activity = this.activity;
        ArrayList steps = activity.collectSteps(templates, null);
        // A null step list aborts before anything is saved, leaving the dialog open with its
        // input.
        if (steps == null) return;

        EditText input = this.input;
        boolean isEdit = this.isEdit;
        PlanStore settings = activity.settings;
        if (isEdit) {
            String name = input.getText().toString();
            Template template = this.template;
            // activity.updateTaskTemplate runs only when updateTemplate reports a change. The
            // dialog is dismissed and the toast shown either way.
            if (settings.updateTemplate(template, name, steps)) {
                activity.updateTaskTemplate(template);
            }
        } else {
            String name = input.getText().toString();
            // The name is trimmed before use, so "  早会 " is stored as "早会".
            Template newTemplate = new Template(name.trim().isEmpty() ? "未命名模板" : name.trim(), steps);
            // New templates go to the front of the list. A blank name becomes "未命名模板", as in
            // updateTemplate.
            settings.templates.add(0, newTemplate);
            activity.createTaskTemplate(newTemplate);
        }

        // The dialog is dismissed before showTemplateManager, so the manager opens after it
        // closes.
        this.dialog.dismiss();
        activity.showTemplateManager();
        Toast.makeText(activity, "模板已保存", Toast.LENGTH_SHORT).show();
    }
}
