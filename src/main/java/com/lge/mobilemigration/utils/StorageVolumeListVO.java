/*
 * Wraps a VolumeVoList and looks volumes up by type, exact path, containing path or mounted state.
 * Each single lookup returns the first match in list order.
 */
package com.lge.mobilemigration.utils;

public class StorageVolumeListVO {
	
	private VolumeVoList mVolumes = null;

	
	public VolumeVoList getVolumes() {
		return mVolumes;
	}

	public void setVolumes(VolumeVoList volumes) {
		this.mVolumes = volumes;
	}
	
	/**
	 * Requires setVolumes to have been called first, because mVolumes starts null. Returns null
	 * for an empty list or when nothing matches.
	 */
	public StorageVolumeVO getVolumeByType(StorageType type){
		StorageVolumeVO volume = null;
		if(mVolumes.isEmpty()){
			return null;
		}
		
		for(StorageVolumeVO temp : mVolumes ){
			if(temp.getType().equals(type)){
				volume = temp;
				break;
			}
		}
		
		return volume;
	}
	
	public StorageVolumeVO getVolumeByPath(String path){
		StorageVolumeVO volume = null;
		if(path == null){
			return null;
		}
		
		if(path.isEmpty()){
			return null;
		}
		
		for(StorageVolumeVO temp : mVolumes ){
			if(temp.getPath().equalsIgnoreCase(path)){
				volume = temp;
				break;
			}
		}
		
		return volume;
	}
	
	/**
	 * Matches the first volume whose path appears anywhere in path; for example
	 * "/storage/sdcard1/DCIM/a.jpg" matches a volume at "/storage/sdcard1". When volume paths
	 * nest, list order decides which one is returned.
	 */
	public StorageVolumeVO getVolumeByFullPath(String path){
		StorageVolumeVO volume = null;
		if(path == null){
			return null;
		}
		
		if(path.isEmpty()){
			return null;
		}
		
		for(StorageVolumeVO temp : mVolumes ){
			if(path.contains(temp.getPath())){
				volume = temp;
				break;
			}
		}
		
		return volume;
	}
	
	/**
	 * An empty list gives null rather than an empty result; otherwise the result is empty when no
	 * volume is mounted.
	 */
	public VolumeVoList getVolumeByMountd(){
		VolumeVoList volumes = new VolumeVoList();
		if(mVolumes.isEmpty()){
			return null;
		}
		
		for(StorageVolumeVO temp : mVolumes ){
			if(temp.isMounted()){
				volumes.add(temp);
			}
		}
		return volumes;
	}
}
