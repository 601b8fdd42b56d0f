// Stand-in for the Gensee SDK (not served by any registry): this part of the app shows no chat,
// so there are no chat resources to load.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
    public static void initChatResource(Context context)
    {
    }
}
