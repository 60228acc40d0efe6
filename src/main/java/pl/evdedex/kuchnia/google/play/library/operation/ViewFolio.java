/*
 * Operation that opens one folio: the constructor stores it, postConstruct sets it as the owner,
 * and doWork passes it to the injected FolioOpenController.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.library.FolioOpenController;
import pl.evdedex.kuchnia.google.play.model.Folio;

/**
 * This Operation opens a folio via FolioOpenController.
 * 
 */
public class ViewFolio extends Operation<Void> {

    @Inject FolioOpenController _folioOpenController;
    Folio _folio;

    protected ViewFolio(Folio folio) {
        super(false);
        _folio = folio;
    }
    
    @Override
    public void postConstruct() {
        super.postConstruct();
        this.setOwner(_folio);
    }
    
    @Override
    protected void doWork() throws Throwable {
        _folioOpenController.openFolio(_folio);
    }

}
