package pl.zallatia.android.wapromobile.activity.filter

import ZallaTia.Common.IControl

/** A filter control built by BusinessFilterFactory (a combo box) that narrows a repository list. */
typealias BusinessFilter = IControl
