/*
 * Declares no members, so it carries nothing but its name and package.
 */
package app.iso.gk.main;

public final class App_ComponentTreeDeps {
}
