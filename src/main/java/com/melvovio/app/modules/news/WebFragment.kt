package com.melvovio.app.modules.news

import com.melvovio.app.modules.webmodules.WebModuleFragment

/** A web tab of the news screen: the tab's url in the web module. */
class WebFragment : WebModuleFragment<WebFragment>()
