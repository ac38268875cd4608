package kd.bos.form.operate;

/**
 * Stand-in for the host platform's form operation: its key, its type from the form definitions
 * and the options handed to it.
 */
public class FormOperate extends AbstractOperate {

    private final String type;

    private final OperateOption option = new OperateOption();

    /**
     * @param operateKey the operation's key
     * @param type its type, such as save or donothing
     */
    public FormOperate(String operateKey, String type) {
        super(operateKey);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }
}
