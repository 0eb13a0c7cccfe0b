package dorriria.core;

public enum ActionStatus {

    todo, 
    done,
    dirty;
    
    public String displayString() {
        switch(this) {
        case done:
            return "DONE";
        case todo:
            return "";
        case dirty:
            return "(dirty)";
        default:
            throw new Error("!");
        }
    }
}
