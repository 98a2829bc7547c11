/*
 * The start: plays the host's part and no more. It puts three grades in the store, opens the
 * grade form by its id (its metadata binds SrmGradeEdit), enters the lower scores of the rows as
 * a user would (the last one out of order), and prints the score bands that the plug-in wrote and
 * what it showed.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GradeBandsExample {
    public static void main(String[] args) {
        FormView view = new FormView("srm_grade");
        view.open(null);
        String[] grades = {"A", "B", "C"};
        int[] scores = {90, 75, 80};
        for (int i = 0; i < grades.length; i++) {
            DynamicObject grade = BusinessDataServiceHelper.newDynamicObject("bd_evagrade");
            grade.set("name", grades[i]);
            MemoryStore.save(grade);
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("evagrade", grade, i);
        }
        for (int i = 0; i < scores.length; i++) {
            view.getModel().setValue("scorefrom", scores[i], i);
        }
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            DynamicObject grade = row.getDynamicObject("evagrade");
            System.out.println((grade == null ? "-" : grade.getString("name")) + ": scorefrom " + row.get("scorefrom")
                    + ", scoreto " + row.get("scoreto"));
        }
        for (String message : view.confirms) {
            System.out.println("shown: " + message);
        }
    }
}
