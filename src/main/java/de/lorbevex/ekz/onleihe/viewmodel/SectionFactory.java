/*
 * Creates one view model for each browse section handed over by the browse page. The default
 * factory gathers the preference store, backend services, reader provider, operation queue, topic
 * registry, device storage and media type storage from the context once in its constructor. Each
 * call then passes those same instances, together with the section, to a new search section view
 * model, so all sections from one factory share them.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.model.BrowseSection;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.SupportedMediaVersionTypesStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;

/**
 * Simple Factory to create new section view models.
 */
public interface SectionFactory {
	
    /**
     * Used by the browse page when no factory is supplied to its constructor.
     */
    class DefaultSectionFactory implements SectionFactory {

        private final Context mContext;

        private OnDeviceStorage mOnDeviceStorage;

        private final PreferenceStore mStorageUtil;

        private final ReaderProvider appHelper;

        private final ServiceLocator backendService;

        private final TopicRegistry topicRegistry;

        private final MediaOperationQueue serviceRegistry;
        
        private final SupportedMediaVersionTypesStorage mediaVersionTypes;

        public DefaultSectionFactory(final Context context) {
            mContext = context;
            this.mStorageUtil = PreferenceStore.create(mContext);
            this.backendService = ServiceLocator.getInstance(mContext);
            this.appHelper = OnleiheApplication.getReaderProvider(mContext);
            this.serviceRegistry = MediaOperationQueue.getInstance(mContext);
            this.topicRegistry = TopicRegistry.from(context);
            this.mOnDeviceStorage = OnDeviceStorage.from(context);
            // The media type storage reads from the same preference store handed to the sections.
            this.mediaVersionTypes = new SupportedMediaVersionTypesStorage(mStorageUtil);
        }

        @Override
        public ForwardLinkView createSectionViewModel(final BrowseSection section) {
            // Every call builds a new section view model; the same section passed twice gives two
            // independent models.
            return new SearchSectionViewModel(mContext, mStorageUtil, backendService,
                    appHelper, mediaVersionTypes, serviceRegistry, topicRegistry,
                    mOnDeviceStorage, section);
        }

    }

    /**
     * Creates one view model for the given section.
     * 
     * @param section
     *            the browse section
     * @return a view model for this section
     */
    ForwardLinkView createSectionViewModel(final BrowseSection section);
}
