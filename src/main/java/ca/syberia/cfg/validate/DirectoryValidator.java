package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;

import java.io.File;

/**
 * Accepts the path of a directory that can be written to. When the validator creates missing
 * directories, a path that does not exist yet is created.
 */
public class DirectoryValidator extends Validator {

    private final boolean m_create;

    private DirectoryValidator(boolean create) {
        super(new NmxString(IpAddressValidator.VALIDATOR_URI_BASE + (create ? "createdDirectory" : "directory")),
                ConfigSchema.TYPE_VALIDATOR_STRING);
        m_create = create;
    }

    /**
     * @param create true to create a directory that does not exist
     */
    public static DirectoryValidator createValidator(boolean create) {
        return new DirectoryValidator(create);
    }

    public boolean isValid(NmxField value) throws ValidationException {
        String path = value == null ? "" : value.getString().trim();
        if (path.length() == 0) {
            throw new ValidationException("A directory is required");
        }
        File directory = new File(path);
        if (!directory.exists()) {
            if (!m_create) {
                throw new ValidationException("The directory " + directory.getAbsolutePath() + " does not exist");
            }
            if (!directory.mkdirs()) {
                throw new ValidationException("Cannot create the directory " + directory.getAbsolutePath());
            }
        }
        if (!directory.isDirectory()) {
            throw new ValidationException(directory.getAbsolutePath() + " is not a directory");
        }
        if (!directory.canWrite()) {
            throw new ValidationException("The directory " + directory.getAbsolutePath() + " is not writable");
        }
        return true;
    }
}
