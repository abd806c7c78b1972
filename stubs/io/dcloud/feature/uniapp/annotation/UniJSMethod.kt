// Stand-in for the uni-app runtime, the host that loads this plug-in.
package io.dcloud.feature.uniapp.annotation

annotation class UniJSMethod
