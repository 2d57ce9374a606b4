/*
 * Composable that shows the app's name, read from string resources, as plain text.
 */
package com.cyvilor.localservice

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun App() {
    BasicText(stringResource(R.string.app_name))
}
