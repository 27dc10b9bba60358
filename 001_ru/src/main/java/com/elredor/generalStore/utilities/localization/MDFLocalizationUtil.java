package com.elredor.generalStore.utilities.localization;

public class MDFLocalizationUtil {
}
