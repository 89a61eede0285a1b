/*
 * Keeps two app-wide lists of ContentItemData behind one lazily created instance. One is a
 * selection whose items are matched by hid without regard to case. The other is a play queue
 * stored as given. The selection methods add, replace, remove and look up items by hid.
 * getContentItemData and getItems return the lists themselves, so changes made through them are
 * seen by every user of the instance.
 */
package com.selravik.box.utils;

import com.selravik.box.data.ContentItemData;

import java.util.ArrayList;

public class ContentItemUtils {
    private static ContentItemUtils _instance = null;
    private ArrayList<ContentItemData> m_lstSelectItemData = new ArrayList<ContentItemData>();
    private ArrayList<ContentItemData> m_lstPlayItems = new ArrayList<ContentItemData>();
    public static ContentItemUtils getInstance()
    {
        if( _instance == null )
        {
            _instance = new ContentItemUtils();
        }
        return _instance;
    }

    private ContentItemUtils()
    {
    }

    /**
     * Removes every selected item whose hid matches, not just the first. Looping over a copy lets
     * it remove from the real list without a ConcurrentModificationException. A stored item with a
     * null hid makes equalsIgnoreCase throw.
     */
    public void removeSelectItemData(ContentItemData obj)
    {
        if( obj == null )
        {
            return;
        }
        if(m_lstSelectItemData!=null && m_lstSelectItemData.size()>0)
        {
            ArrayList<ContentItemData> lstCopy = new ArrayList<ContentItemData>(m_lstSelectItemData);
            for (ContentItemData announcementData: lstCopy) {
                if(announcementData.getHid().equalsIgnoreCase(obj.getHid()))
                {
                    m_lstSelectItemData.remove(announcementData);
                }
            }
        }
    }
    /**
     * Keeps one entry per hid: a match is replaced in place and keeps its position, while a new
     * hid is appended at the end.
     */
    public void addSelectItemData(ContentItemData obj)
    {
        int idx = -1;
        if( obj == null )
        {
            return;
        }
        if(m_lstSelectItemData == null )
        {
            m_lstSelectItemData = new ArrayList<ContentItemData>();
        }
        ArrayList<ContentItemData> lstCopy = new ArrayList<ContentItemData>(m_lstSelectItemData);
        for(int i=0; i<lstCopy.size();i++ )
        {
            ContentItemData announcementData = lstCopy.get(i);
            if(announcementData.getHid().equalsIgnoreCase(obj.getHid()))
            {
                idx = i;
                break;
            }
        }
        if(idx==-1)
        {
            m_lstSelectItemData.add(obj);
        }
        else
        {
            m_lstSelectItemData.set(idx ,obj);
        }
    }

    public boolean isExistItemData(ContentItemData obj)
    {
        if(obj==null)
        {
            return false;
        }
        if(m_lstSelectItemData!=null && m_lstSelectItemData.size()>0 )
        {
            for (ContentItemData announcementData: m_lstSelectItemData) {
                if(announcementData.getHid().equalsIgnoreCase(obj.getHid()))
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns the field itself, not a copy.
     */
    public ArrayList<ContentItemData> getContentItemData()
    {
        return m_lstSelectItemData;
    }
    public void clearAllContents()
    {
        m_lstSelectItemData.clear();
    }

    /**
     * The play queue, kept apart from the selection: the list handed to the player or the image
     * viewer.
     */
    public void setItems(ArrayList<ContentItemData> items)
    {
        m_lstPlayItems = items;
    }
    public ArrayList<ContentItemData> getItems()
    {
        return m_lstPlayItems;
    }
}
