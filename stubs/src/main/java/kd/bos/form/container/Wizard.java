/* Stand-in of the host platform: a wizard, keeping its steps and the current one. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;

public class Wizard extends Container {
    private List<StepsOption> stepsOptions = new ArrayList<>();
    private Map<String, Object> currentStep;

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }
}
