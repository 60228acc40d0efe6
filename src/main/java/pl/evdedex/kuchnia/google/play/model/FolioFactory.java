package pl.evdedex.kuchnia.google.play.model;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.SectionDescriptor;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;

/**
 * Provides methods to create valid Folio class objects. Every method should be called in order to
 * validate that all members are initialized and that an object instance is valid.
 */
@Singleton
public class FolioFactory {
/*
 Fields
 ======
*/
    @Inject ObjectGraph applicationGraph;

/*
 Methods
 =======
*/
    /**
     * Only a instance of the Dagger injector should Create this class
     */
    @Inject
    public FolioFactory() {
    }

    /**
     * Create a Folio class object.
     * @param folioDescriptor the Folio Descriptor
     * @return a Folio class object
     */
    public Folio createFolio(final FolioDescriptor folioDescriptor) {
        // postConstruct must run only after inject, so it can rely on injected members. The folio
        // also gets this factory so it can build its own parts.
        final Folio folio = new Folio(folioDescriptor, this);

        /*
         * Injected members must be set before calling other methods so
         * we inject it immediately after calling the constructor.
         */
        applicationGraph.inject(folio);

        folio.postConstruct();
        return folio;
    }

    /**
     * Create an Article class object.
     * @param articleDescriptor an Article descriptor
     * @param folio the folio that the descriptor belongs to
     * @return an Article class object
     */
    public Article createArticle(final ArticleDescriptor articleDescriptor, final Folio folio){
        // The part is built with its parent folio. Injection and postConstruct then follow the
        // same order as in createFolio.
        final Article article = new Article(articleDescriptor, folio);

        /*
         * Injected members must be set before calling other methods so
         * we inject it immediately after calling the constructor.
         */
        applicationGraph.inject(article);

        article.postConstruct();
        return article;
    }

    /**
     * Create an OtherFolioPart class object.
     * @param articleDescriptor an OtherFolioPart descriptor
     * @param folio the folio that the descriptor belongs to
     * @return an OtherFolioPart class object
     */
    public OtherFolioPart createOtherFolioPart(final ArticleDescriptor articleDescriptor, final Folio folio) {
        final OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, folio);

        /*
         * Injected members must be set before calling other methods so
         * we inject it immediately after calling the constructor.
         */
        applicationGraph.inject(otherFolioPart);

        otherFolioPart.postConstruct();
        return otherFolioPart;
    }

    /**
     * Create a Section class object.
     * @param sectionDescriptor a Section descriptor
     * @param folio the folio that the descriptor belongs to
     * @return a Section class object
     */
    public Section createSection(final SectionDescriptor sectionDescriptor, final Folio folio) {
        final Section section = new Section(sectionDescriptor, folio);

        /*
         * Injected members must be set before calling other methods so
         * we inject it immediately after calling the constructor.
         */
        applicationGraph.inject(section);

        section.postConstruct();
        return section;
    }

    /**
     * Create a Subscription class object.
     * @param receipt the issued Receipt
     * @return a Subscription class object
     */
    public Subscription createSubscription(Receipt receipt) {
        // A Subscription gets neither the factory nor a folio. It still follows the construct,
        // inject, postConstruct order, so postConstruct can use injected members.
        final Subscription subscription = new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
