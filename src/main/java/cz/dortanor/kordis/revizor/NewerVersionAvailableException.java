/*
 * Checked exception signalling that the published version differs from the running one.
 */
package cz.dortanor.kordis.revizor;

public class NewerVersionAvailableException extends Exception{
}
