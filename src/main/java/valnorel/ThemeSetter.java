/*
 * Contract for applying a theme chosen by its integer ID.
 */
package valnorel;

public interface ThemeSetter {
    void setTheme(int themeId);
}
