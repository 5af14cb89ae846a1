/*
 * Adds one mutable string field to the base command.
 */
package de.telvito.tislog.mobile.sqlite.command;

/**
 * A command with one string; the export command keeps its target URI here.
 */
public final class StatementCommand extends BaseCommand {
    public String uri;
}
