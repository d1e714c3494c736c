/*
 * Parses the text of one subject option into an evaluated flag, a name and a joint-class string,
 * and keeps the option's value as hbbz for the requests that follow.
 */
package cn.prideria.worm.jxxx;

@SuppressWarnings("UnusedDeclaration")
public class Subject {
    private String hbbz;
    private Boolean evaluated;
    private String name;
    private String jointClass;

    public Subject() {

    }

    /**
     * The text is read as one leading character, a two-character status at indexes 1..2, one more
     * character, then name__class from index 4. For example, "[已评]数学__A班" gives evaluated=true,
     * name 数学 and jointClass A班. Text shorter than 5 characters gives empty strings and false.
     * When the split does not yield exactly two parts, the whole tail from index 4 becomes the
     * name.
     */
    public Subject(String hbbz, String subj) {
        this.hbbz = hbbz;
        if (subj.length() < 5) {
            name = jointClass = "";
            evaluated = false;
            return;
        }
        if ("已评".equals(subj.substring(1, 3))) {
            evaluated = true;
        } else {
            evaluated = false;
        }
        String[] strs = subj.substring(4).split("__");
        if (strs.length == 2) {
            name = strs[0];
            jointClass = strs[1];
        } else {
            name = subj.substring(4);
            jointClass = "";
        }
    }

    @Override
    public String toString() {
        return "${" + hbbz + "}" + '[' + (evaluated ? "已评" : "未评") + "] " + name + " 合班标志：" + jointClass;
    }

    public String getHbbz() {
        return hbbz;
    }

    public void setHbbz(String hbbz) {
        this.hbbz = hbbz;
    }

    public Boolean getEvaluated() {
        return evaluated;
    }

    public void setEvaluated(Boolean evaluated) {
        this.evaluated = evaluated;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJointClass() {
        return jointClass;
    }

    public void setJointClass(String jointClass) {
        this.jointClass = jointClass;
    }
}
