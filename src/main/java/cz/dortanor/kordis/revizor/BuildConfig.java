package cz.dortanor.kordis.revizor;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
