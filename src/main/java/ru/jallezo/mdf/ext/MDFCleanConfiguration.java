package ru.jallezo.mdf.ext;

/**
 * Describes what {@link MDFObject#mdfCleanContextInformation(MDFCleanConfiguration)} cleans.
 */
public class MDFCleanConfiguration
{
}
