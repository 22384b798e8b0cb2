/*
 * Build constants; the update check compares VERSION_REVISION with the published version number.
 */
package cz.dortanor;

public class Version {
    public static final int VERSION_REVISION = 61;
    public static final String BRANCH = "stable";
    public static final String COMMIT_HASH = "66c3c7ef9fa78859bd717304ac59782f4857f214";
}
