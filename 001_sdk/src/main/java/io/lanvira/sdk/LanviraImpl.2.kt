package io.lanvira.sdk

/** List of staging app IDs associated with the staging environment. */
internal val stagingAppIds = listOf(
    "<STAGING_APP_ID_1>",
    "<STAGING_APP_ID_2>"
)
