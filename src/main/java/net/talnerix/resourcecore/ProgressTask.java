package net.talnerix.resourcecore;

/**
 * One stage of a request's progress. The uid names the kind of stage, which progress profiles
 * weigh; the name is what is shown to the user.
 */
public class ProgressTask {
    private final String uid;
    private final String name;

    public ProgressTask(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
