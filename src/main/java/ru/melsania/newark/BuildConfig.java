package ru.melsania.newark;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
