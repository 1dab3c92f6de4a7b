/*
 * Checked exception with an integer error code and an optional string map of extras, serialized by
 * hand through Externalizable as error code, cause, extras.
 */
package app.media.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public final class ExtendedException extends Exception implements Externalizable {
    private Map<String, String> extras;
    private int errorCode;

    /**
     * The map is created on first use, so extras stays null, and is written as null, until a value
     * is added.
     */
    public void putExtra(String key, String value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes; changing one side alone misaligns the
        // stream.
        this.errorCode = objectInput.readInt();
        try {
            Throwable throwable = (Throwable) objectInput.readObject();
            this.extras = (HashMap) objectInput.readObject();
            // initCause is allowed because Externalizable deserialization builds the object
            // through the public no-argument constructor, which leaves the cause unset.
            if (throwable != null) {
                this.initCause(throwable);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(this.errorCode);
        try {
            objectOutput.writeObject(this.getCause());
            objectOutput.writeObject(this.extras);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ExtendedException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    /**
     * The public no-argument constructor that Externalizable deserialization requires.
     */
    public ExtendedException() {
        this.errorCode = 0;
    }
}
