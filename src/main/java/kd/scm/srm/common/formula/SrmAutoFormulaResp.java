/*
 * The answer to an auto-calculation request: whether it ran (else why not) and, per item of the
 * request, the value calculated; an item without a value keeps its score entered by hand, and
 * its message says why.
 */
package kd.scm.srm.common.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SrmAutoFormulaResp {
    private boolean success = true;
    private String message;
    private List<SrmAutoFormulaResult> data = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SrmAutoFormulaResult> getData() {
        return data;
    }

    public void setData(List<SrmAutoFormulaResult> data) {
        this.data = data;
    }

    /** The value of one item, with the ids that name it. */
    public static class SrmAutoFormulaResult {
        private Long scoreTaskId;
        private Long indexScoreDetailId;
        private Long supplierId;
        private Long indexId;
        private BigDecimal value;
        private String message;

        public Long getScoreTaskId() {
            return scoreTaskId;
        }

        public void setScoreTaskId(Long scoreTaskId) {
            this.scoreTaskId = scoreTaskId;
        }

        public Long getIndexScoreDetailId() {
            return indexScoreDetailId;
        }

        public void setIndexScoreDetailId(Long indexScoreDetailId) {
            this.indexScoreDetailId = indexScoreDetailId;
        }

        public Long getSupplierId() {
            return supplierId;
        }

        public void setSupplierId(Long supplierId) {
            this.supplierId = supplierId;
        }

        public Long getIndexId() {
            return indexId;
        }

        public void setIndexId(Long indexId) {
            this.indexId = indexId;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
